/*
 * Plain holder for a reported item; the constructor's content argument becomes title, alongside
 * id, category, subcategory and who reported it and when, all as strings.
 */
package com.elderex.shayaribazar.entities;

public class ReportedEntity {

    public String id,title;
    public String category,subCategory,reportedOn,reportedBy;

    public ReportedEntity(String id, String content,String category,String subCategory,String reportedOn, String reportedBy) {

        this.id=id;
        this.title=content;
        this.category=category;
        this.subCategory=subCategory;
        this.reportedOn=reportedOn;
        this.reportedBy=reportedBy;
    }
}
