/*
 * Empty base type that GetRenderTextureData extends; it declares no members.
 */
package com.rallaria.pandora.srp.media.record;

public class GetData {
}
