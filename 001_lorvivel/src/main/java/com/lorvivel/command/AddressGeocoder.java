package com.lorvivel.command;

import android.content.Context;
import android.location.Address;

import java.util.List;

public final class AddressGeocoder {
    public Context context;

    /**
     * Receives the addresses found by a lookup.
     */
    public interface AddressCallback {
        void onAddressesFound(List<Address> addresses);
    }

    public AddressGeocoder(Context context) {
        this.context = context;
    }
}
