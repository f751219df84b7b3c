/* Stand-in for the Play services Task API (see README): only the members this project calls. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
