/*
 * Plain holder for a newest item; the constructor stores its content argument as title, next to
 * id, category and subcategory.
 */
package com.elderex.shayaribazar.entities;

public class NewestEntity {

    public String id,title;
    public String category;
    public String subCategory;

    public NewestEntity(String id, String content,String category,String subCategory) {
        this.id=id;
        this.title=content;
        this.category=category;
        this.subCategory=subCategory;
    }
}
