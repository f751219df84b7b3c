/* Stand-in for the Play services Task API (see README): only the members this project calls. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
