// Stand-in for Google Play services' OnCompleteListener: called when a Task ends, whether it succeeded or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
