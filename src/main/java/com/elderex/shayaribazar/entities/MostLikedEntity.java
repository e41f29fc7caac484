/*
 * Plain holder for one liked item: its id, title, like count, and the category and subcategory it
 * belongs to, all set once by the constructor.
 */
package com.elderex.shayaribazar.entities;

//Class used for store most liked informations
public class MostLikedEntity{

    public String id,title;
    public int likes;
    public String category;
    public String subCategory;

    public MostLikedEntity(String id,String title,int likes,String category,String subCategory){

        this.id = id;
        this.title = title;
        this.likes = likes;
        this.category=category;
        this.subCategory=subCategory;
    }
}
