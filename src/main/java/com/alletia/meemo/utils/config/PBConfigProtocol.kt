package com.alletia.meemo.utils.config

import androidx.annotation.Keep

/** Messages of the remote-config endpoint. */
class PBConfigProtocol {
    /** Asks for the client's key-value config; the server answers with a string map. */
    @Keep
    class ClientKVReq
}
