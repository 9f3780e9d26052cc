/*
 * Turns a credential type string and its Bundle into a typed Credential. Known password and
 * public-key types go to their own parsers. Any other type, or a FrameworkClassParsingException
 * thrown during parsing, yields a CustomCredential that keeps the raw type and data.
 */
package androidx.credentials

import android.os.Bundle
import androidx.credentials.internal.FrameworkClassParsingException

abstract class Credential(
    type: String,
    data: Bundle,
) {
    val type: String =
        type

    val data: Bundle =
        data

    companion object {
        fun a(type: String, data: Bundle): Credential {
            return try {
                when (type) {
                    "android.credentials.TYPE_PASSWORD_CREDENTIAL" ->
                        return PasswordCredential.a(data)
                    "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL" ->
                        return PublicKeyCredential.a(data)
                    else ->
                        throw FrameworkClassParsingException()
                }
            } catch (_: FrameworkClassParsingException) {
                CustomCredential(type, data)
            }
        }
    }
}
