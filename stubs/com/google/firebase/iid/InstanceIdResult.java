// Stand-in for Firebase Instance ID's result (com.google.firebase.iid): only AndroidX versions are
// served, which this support-library app cannot take.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
