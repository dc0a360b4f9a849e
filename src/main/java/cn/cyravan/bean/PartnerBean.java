/*
 * Holds one coach entry for display: the name, portrait bitmap, short introduction, star-rating
 * image and hourly charge as text. The values are set together through the five-argument
 * constructor or one at a time through the setters, and each getter returns the stored reference.
 */
package cn.cyravan.bean;

import android.graphics.Bitmap;

public class PartnerBean {
	private String CoachName;
	private Bitmap  UserPortrait;
	private String  brief_introduction;
	private Bitmap Star_rating;
	private String Hour_charge;
	public PartnerBean(){}
	public PartnerBean(String CoachName,Bitmap UserPortrait,String  brief_introduction,
			Bitmap Star_rating,String Hour_charge){
		// Arguments are stored exactly as given with no checks, so any getter may return null.
		super();
		this.CoachName=CoachName;
		this.UserPortrait=UserPortrait;
		this.brief_introduction=brief_introduction;
		this.Star_rating=Star_rating;
		this.Hour_charge=Hour_charge;
	}
	public String getCoachName() {
		return CoachName;
	}
	public void setCoachName(String coachName) {
		CoachName = coachName;
	}
	public Bitmap getUserPortrait() {
		return UserPortrait;
	}
	public void setUserPortrait(Bitmap userPortrait) {
		UserPortrait = userPortrait;
	}
	public String getBrief_introduction() {
		return brief_introduction;
	}
	public void setBrief_introduction(String brief_introduction) {
		this.brief_introduction = brief_introduction;
	}
	public Bitmap getStar_rating() {
		return Star_rating;
	}
	public void setStar_rating(Bitmap star_rating) {
		Star_rating = star_rating;
	}
	public String getHour_charge() {
		return Hour_charge;
	}
	public void setHour_charge(String hour_charge) {
		Hour_charge = hour_charge;
	}
	
}
