package com.zalnolin.touchpoint.model;

/**
 * A row of the library list: one value of the "libraries" object of the /libraries reply, mapped
 * by Gson from the keys "id", "title", "details" (URL of the library's details page) and "image"
 * (URL of the library's image). The list sets the id from the object's key.
 */
public class TPLibraryListItem {

    private String id;
    private String title;
    private String details;
    private String image;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public String getDetails() { return details; }

    public String getImage() { return image; }
}
