// Stand-in for Google Play services' OnFailureListener: called with the failure of a Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
