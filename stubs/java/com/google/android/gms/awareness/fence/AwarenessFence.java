// Stand-in for the unserved Google Play services Awareness library: a fence condition, created by
// LocationFence.
package com.google.android.gms.awareness.fence;

public abstract class AwarenessFence {

    AwarenessFence() {
    }
}
