package com.elderex.shayaribazar.entities;

//Class used to handle a elderex with its likes and approval details
public class ElderexEntity {

    public String title,approvedBy,approvedOn;
    public int likes;

    /**
     * The content argument goes into title; approval details are kept as given strings.
     */
    public ElderexEntity(String content,int likes,String approvedBy,String approvedOn){
        this.title = content;
        this.likes=likes;
        this.approvedBy=approvedBy;
        this.approvedOn=approvedOn;
    }
}
