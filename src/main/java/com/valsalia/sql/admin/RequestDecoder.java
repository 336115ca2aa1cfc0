package com.valsalia.sql.admin;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.SQLState;
import com.valsalia.security.DES;
import com.valsalia.security.DesKey;
import com.valsalia.sql.common.ValueCodec;

import java.sql.SQLException;

/**
 * The server side of the admin login (RemoteAdminClient.fetchInitialData)
 */
public class RequestDecoder {
    private RequestDecoder() {
    }

    /**
     * Checks the DES-encrypted nonce of a login request with the admin key of this server, or the
     * default key when it has none, and answers with the services of this server encrypted by the
     * same key.
     * 
     * @param code the request code
     * @param payload the request's payload, the encrypted nonce
     * @return the rows of the services, encrypted
     */
    public static byte[] readPayload(int code, GrowableByteBuffer payload) throws SQLException {
        // With no admin key set, the default key is used, so client and server must agree on which
        // one applies.
        byte[] key = AdminState.encodedKey;
        if (key == null) {
            key = com.valsalia.global.Constants.DEFAULT_KEY;
        }
        DES des = new DES(new DesKey(key, 0, key.length, false));

        // The payload is a single encoded byte array holding the encrypted nonce.
        byte[] from = (byte[]) ValueCodec.readValue(payload);
        byte[] nonce = des.decrypt(from, 0, from.length);
        // The decrypted nonce must be exactly 8 bytes, and its second 4-byte word must equal the
        // first minus the constant; anything else fails the login.
        if (nonce.length != 8
                || ByteUtil.readUintAt(nonce, 4, 4) != ByteUtil.readUintAt(nonce, 0, 4) - 80298029) {
            throw SQLState.SQLException("Failed to pass the authentication of remote control.", 0x28000);
        }

        GrowableByteBuffer rows = new GrowableByteBuffer(512);
        ValueCodec.writeValue(rows, AdminState.server.toArrays());
        // The reply is encrypted with the same key, so only a client holding that key can read the
        // service rows.
        return des.encrypt(rows.getBuffer(), 0, rows.count());
    }
}
