/*
 * Contract for station tab fragments that can be asked to refresh.
 */
package com.velbenor.velocity.fragments;

public interface StationsTabFragment {

    void updateIUFragment();
}
