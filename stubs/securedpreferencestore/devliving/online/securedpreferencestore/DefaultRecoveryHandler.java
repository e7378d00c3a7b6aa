/*
 * Stand-in for DefaultRecoveryHandler of the outside library devliving.online.securedpreferencestore,
 * which no registry here serves. The stand-in keeps no device keystore, so nothing ever needs
 * recovering: it answers that nothing was recovered.
 */
package devliving.online.securedpreferencestore;

import java.security.KeyStore;
import java.util.List;

public class DefaultRecoveryHandler implements SecuredPreferenceStore.KeyStoreRecoveryNotifier {

    @Override
    public boolean onRecoveryRequired(Exception cause, KeyStore keyStore, List<String> affectedKeys) {
        return false;
    }
}
