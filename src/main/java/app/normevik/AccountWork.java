/*
 * Common shape of the account jobs: a single run() that may throw checked I/O, JSON or key errors,
 * all of which ResultRunnable kind 0 catches.
 */
package app.normevik;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;

public interface AccountWork {

    void run() throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException;
}
