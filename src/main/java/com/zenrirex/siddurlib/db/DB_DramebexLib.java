/*
 * Sets up a database provider for the library tables. onCreate, run by the platform or by
 * getInstance, stores itself as the shared instance and makes sure DeviceInfo knows the package
 * name. It then calls init with a name derived from that package name and registers URIs for the
 * DramebexTable enum.
 */
package com.zenrirex.siddurlib.db;

import app.db2.DatabaseProvider;

import app.dramebex.DramebexTable;

import app.navigation.DeviceInfo;

public class DB_DramebexLib extends DatabaseProvider {


    //*****************************************************************************
    // Data
    //*****************************************************************************

    private static DB_DramebexLib instance;

    public static DB_DramebexLib getInstance() {
        if (instance == null) {
            instance = new DB_DramebexLib();
            instance.onCreate();
        }
        return instance;
    }

    //*****************************************************************************
    // Construction
    //*****************************************************************************

    @Override
    public boolean onCreate() {
        instance = this;

        // This must run first, because a null package name would make the name below
        // "null.siddurlib".
        if (DeviceInfo.packageName == null)
            DeviceInfo.initialize(getContext());

        super.init(DeviceInfo.packageName + ".siddurlib", "siddurlib", 3, false);
        addUrisFromEnum(DramebexTable.class);

        return super.onCreate();
    }

}
