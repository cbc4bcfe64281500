// Stand-in for the maker's workload sign-in library, which no registry serves: only the member
// that this library calls.
package authn.workload.credentials;

import com.google.auth.oauth2.AccessToken;

import java.util.Optional;

public interface WorkloadCredentials {

    Optional<AccessToken> getIdToken();
}
