package com.elderex.shayaribazar.managers;

import android.provider.BaseColumns;

//This class is contract of all the records used to
//create table dynamically and store data's
public final class FavoritesDBContract {

    // To prevent someone from accidentally instantiating the contract class,
    // give it an empty constructor.
    private FavoritesDBContract() {}

    /* Inner class that defines the table contents */
    public static class FeedEntry implements BaseColumns {

        /**
         * _ID from BaseColumns is the SQLite row key, while "id" holds the item's own id as text.
         */
        public static final String TABLE_NAME = "records";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_ID = "id";
    }
}
