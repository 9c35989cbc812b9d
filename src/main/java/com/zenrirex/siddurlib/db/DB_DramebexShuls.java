/*
 * Sets up a database provider like the library one, keyed on the ShulKind enum and given custom
 * options that name an SQL file path; onCreate records itself as instance and defers to the
 * superclass last.
 */
package com.zenrirex.siddurlib.db;

import app.db2.DatabaseProvider;

import app.dramebex.ShulKind;

import app.navigation.DeviceInfo;

public class DB_DramebexShuls extends DatabaseProvider {


    //*****************************************************************************
    // Data
    //*****************************************************************************

    private static DB_DramebexShuls instance;

    //*****************************************************************************
    // Construction
    //*****************************************************************************

    @Override
    public boolean onCreate() {
        instance = this;

        // This must run before init, or the name built below would start with "null".
        if (DeviceInfo.packageName == null)
            DeviceInfo.initialize(getContext());

        super.init(DeviceInfo.packageName + ".siddurshuls", "dramebex_shuls", 1, false);
        addUrisFromEnum(ShulKind.class);
        setCustomOptions(true, "sql/dramebex_shuls.db", 1);

        return super.onCreate();
    }

}
