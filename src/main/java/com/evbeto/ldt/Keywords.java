/*
 * Holds one listing record: its text fields, a latitude/longitude pair, an integer id and an
 * integer range. No setters exist, so every value is fixed when the object is built. It is
 * Serializable so that KeywordsAdapter's click listener can put a whole record into a Bundle and
 * hand it to a Handler.
 */
package com.evbeto.ldt;

import java.io.Serializable;

public class Keywords implements Serializable {	
	 private String keywords;
	 private int kid;
     private String username;
	 private double latitude;
	 private double longitude;
     private String price;
     private String is_send;
     private String description;
     private String smile_num;
     private String address;
     private String contact;
     private int range;
     
     /**
      * The argument order differs from the field order. Several arguments share a type (String,
      * double, int), so swapping two of them still compiles and silently mislabels data.
      */
     public Keywords(String keywords,String username,String price,String is_send,String description,String smile_num,String address,double latitude,double longitude,int kid,String contact,int range) {
    	 this.keywords=keywords;
    	 this.username=username;
    	 this.price=price;
    	 this.is_send=is_send;
    	 this.description=description;
         this.smile_num=smile_num;
         this.address=address;
    	 this.latitude=latitude;
    	 this.longitude=longitude;
    	 this.kid=kid;
    	 this.contact=contact;
    	 this.range=range;
     }
     
     public int getKid(){
 		 return kid;
     }
     /**
      * The range is shown by KeywordsAdapter between fixed prefix and suffix text, for example 350
      * becomes the prefix, then "350", then the suffix.
      */
     public int getRange(){
 		 return range;
     }
     public String getContact(){
 		 return contact;
     }
     public String getUsername(){
 		 return username;
     }
     public double getLatitude(){
 		 return latitude;
     }
     public double getLongitude(){
 		 return longitude;
     }
     public String getKeywords() {
         return keywords;
     }
	 public String getPrice() {
 		 return price;
     }
	 public String getIs_send() {
 		 return is_send;
     }
	 public String getDescription() {
 		 return description;
     }
	 public String getSmile_num() {
 		 return smile_num;
     }
	 public String getAddress() {
 		 return address;
     }  
}
