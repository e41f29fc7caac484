package com.elderex.shayaribazar.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elderex.shayaribazar.entities.FavoritesEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store of favourite items, each an id and a title.
 */
public class FavoritesDBHelper extends SQLiteOpenHelper {

    //If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 10;

    /**
     * Changing DATABASE_VERSION runs onUpgrade, which drops every saved favourite.
     */
    public static final String DATABASE_NAME = "FeedReader.db";//Database name

    //Create table if not exist
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FavoritesDBContract.FeedEntry.TABLE_NAME+
                    " ("+FavoritesDBContract.FeedEntry._ID+" INTEGER PRIMARY KEY,"+
                    FavoritesDBContract.FeedEntry.COLUMN_NAME_ID+" TEXT,"+
                    FavoritesDBContract.FeedEntry.COLUMN_NAME_TITLE+" TEXT)";

    //Drop table if upgraded
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FavoritesDBContract.FeedEntry.TABLE_NAME;

    //Default constructure
    public FavoritesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Executes the query and create table
     * @param db
     */
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist.
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Helps to update database automatically
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // Recreates the table empty after the drop.
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override, SQLiteOpenHelper throws on a downgrade; here a downgrade also
        // wipes and recreates the table.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * This is used to insert values to database
     * @param favorite
     */
    public void writeToDatabase(FavoritesEntity favorite){


        //In this, open the database for write operation
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        //Inset value to database
        //Store the data's
        values.put(FavoritesDBContract.FeedEntry.COLUMN_NAME_ID, favorite.ID);
        // Each insert gets a new _ID, so writing the same id twice gives two rows.
        values.put(FavoritesDBContract.FeedEntry.COLUMN_NAME_TITLE, favorite.title);

        // Insert the new row, returning the primary key value of the new row
        db.insert(FavoritesDBContract.FeedEntry.TABLE_NAME, null, values);
    }

    /**
     * Removes every row with this id, duplicates included.
     */
    public void deleteId(String id){
        // Define 'where' part of query.
        String selection = FavoritesDBContract.FeedEntry.COLUMN_NAME_ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { id };
        // Issue SQL statement.
        this.getWritableDatabase().delete(FavoritesDBContract.FeedEntry.TABLE_NAME, selection, selectionArgs);

    }

    /**
     * searchKey is a column name put straight into the SQL; only queryTxt is bound through "?".
     * With both null, every row is returned. Rows come back newest first by _ID, so rows 1, 2, 3
     * are returned as 3, 2, 1.
     */
    public List<FavoritesEntity> readFromDatabase(String searchKey,String queryTxt){

        //Open database to read the content by passing permission constant
        SQLiteDatabase db= this.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                FavoritesDBContract.FeedEntry._ID,
                FavoritesDBContract.FeedEntry.COLUMN_NAME_ID,
                FavoritesDBContract.FeedEntry.COLUMN_NAME_TITLE
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = FavoritesDBContract.FeedEntry._ID + " DESC";

        String selection = null;
        if(searchKey!= null){
            selection = searchKey + " = ?";
        }
        String[] selectionArgs = {queryTxt};
        if(queryTxt == null){
            selectionArgs = null;
        }

        //Query the table
        Cursor cursor = db.query(
                FavoritesDBContract.FeedEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        List<FavoritesEntity> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            //Assign the variable of readEntity
            String itemId = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDBContract.FeedEntry.COLUMN_NAME_ID));
            String itemTitle = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDBContract.FeedEntry.COLUMN_NAME_TITLE));

            //Add values to entity
            FavoritesEntity favorite = new FavoritesEntity(itemId,itemTitle);
            items.add(favorite);
        }
        // Only the cursor is closed; the helper keeps the database open for reuse.
        cursor.close();

        //Return list of items
        return items;
    }
}
