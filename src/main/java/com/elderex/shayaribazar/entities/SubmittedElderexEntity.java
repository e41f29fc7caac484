/*
 * Plain holder for one submission's id, status, submission time and category, all strings filled
 * in by the constructor.
 */
package com.elderex.shayaribazar.entities;

/**
 * Class used to handle submitted shayaris
 */

public class SubmittedElderexEntity {

    public String id,status,submittedOn,category;

    public SubmittedElderexEntity(String id, String status,String submittedOn,String category) {
        this.id=id;
        this.status=status;
        this.submittedOn=submittedOn;
        this.category=category;
    }
}
