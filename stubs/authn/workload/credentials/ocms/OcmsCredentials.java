// Stand-in for the maker's sign-in service credentials, which are not rebuilt: there is no
// workload identity on this machine, so it never gives a token.
package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;

import com.google.auth.oauth2.AccessToken;

import java.util.Optional;

public class OcmsCredentials implements WorkloadCredentials {

    public static OcmsCredentials create() {
        return new OcmsCredentials();
    }

    @Override
    public Optional<AccessToken> getIdToken() {
        return Optional.empty();
    }
}
