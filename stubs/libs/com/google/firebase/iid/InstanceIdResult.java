// Stand-in for Firebase's InstanceIdResult: the result of getInstanceId, here only its token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
