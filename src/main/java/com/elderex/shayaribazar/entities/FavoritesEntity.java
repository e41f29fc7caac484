/*
 * Pairs an id with a title for a favourite, readable through the public fields or the getters.
 */
package com.elderex.shayaribazar.entities;

//Class used to store a favourite item, an id and its title
public class FavoritesEntity {

    public String ID,title;

    /**
     * Plain holder; the public fields are set only here.
     */
    public FavoritesEntity(String id,String title){
        this.ID=id;
        this.title=title;
    }

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }
}
