/*
 * Plain holder for one history record, made of twenty String fields, each with a getter and setter
 * that read or write it directly. No value is checked, parsed or defaulted, so every field stays
 * null until its setter runs. Numeric-looking data such as the scan count, latitude and longitude
 * stay as text for callers to convert. Accessor names are all lower case and some differ from
 * their field names, so callers must go by the accessor names.
 */
package com.milenex.hurom.vo;

/**
 * This class is for history data type
 *
 */

public class History {


	/** the address_a of iqr */
	private String address_a;
	
	/** the category of iqr */
	private String iqrcategory;
	
	/** the condition of iqr */
	private String condition;
	
	/** the content of iqr */
	private String content;
	
	/** the customer of iqr */
	private String customer;
	
	/** the data of iqr */
	private String data;
	
	/** the email address of iqr */
	private String email;
	
	/** the fax number  of iqr */
	private String fax;

	/** the mobile number of iqr */
	private String mobile;
	
	/** the name of iqr */
	private String name;
	
	/** the note of iqr */
	private String note;
	
	/** the business address  of iqr */
	private String address;
	
	/** the office number  of iqr */
	private String office;

	/** the scan count number of iqr */
	private String scancnt;
	
	/** the phone number of iqr */
	private String tel;
	
	/** the unique time number of iqr */
	private String uniqtime;
	
	/** the website url of iqr */
	private String url;
	
	/** the latitude information of iqr */
	private String lat;
	
	/** the longitude location of iqr */
	private String lon;
	
	/** the watermark option of iqr */
	private String wmoption;
	
	/**
	 * Getter
	 * @return String the business address of iqr
	 */
	public String getaddress() {
		// getaddress and getaddress_a read two separate fields; setting one never changes the
		// other.
		return address;
	}
	
	/**
	 * Getter
	 * @return String the business address2 of iqr
	 */
	public String getaddress_a() {
		return address_a;
	}
	
	/**
	 * Getter
	 * @return String the category of iqr
	 */
	public String getcategory() {
		// Reads the iqrcategory field; the matching setter is setcategory.
		return iqrcategory;
	}
	
	/**
	 * Getter
	 * @return String the condition of iqr
	 */
	public String getcondition() {
		return condition;
	}
	
	/**
	 * Getter
	 * @return String the content of iqr
	 */
	public String getcontent() {
		return content;
	}
	
	/**
	 * Getter
	 * @return String the customer of iqr
	 */
	public String getcustomer() {
		return customer;
	}
	
	/**
	 * Getter
	 * @return String the data of iqr
	 */
	public String getdata() {
		return data;
	}
	
	/**
	 * Getter
	 * @return String the email address of iqr
	 */
	public String getemail() {
		return email;
	}
	
	/**
	 * Getter
	 * @return String the fax number of iqr
	 */
	public String getfax() {
		return fax;
	}
	
	/**
	 * Getter
	 * @return String the latitude information of iqr
	 */
	public String getlat() {
		// Latitude comes back as the stored string with no number check, so a caller parsing it
		// must handle null or bad text.
		return lat;
	}
	
	/**
	 * Getter
	 * @return String the longitude location of iqr
	 */
	public String getlon() {
		return lon;
	}
	
	/**
	 * Getter
	 * @return String the mobile number of iqr
	 */
	public String getmobile() {
		return mobile;
	}
	
	/**
	 * Getter
	 * @return String the name of iqr
	 */
	public String getname() {
		return name;
	}
	
	/**
	 * Getter
	 * @return String the note of iqr
	 */
	public String getnote() {
		return note;
	}
	
	/**
	 * Getter
	 * @return String the office number of iqr
	 */
	public String getoffice() {
		return office;
	}
	
	/**
	 * Getter
	 * @return String the scan count number of iqr
	 */
	public String getscancnt() {
		// The scan count is text as well; a caller that adds to it must parse it and write the new
		// string back with setscancnt.
		return scancnt;
	}
	
	/**
	 * Getter
	 * @return String the phone number of iqr
	 */
	public String gettel() {
		return tel;
	}
	
	/**
	 * Getter
	 * @return String the unique time number of iqr
	 */
	public String gettime() {
		// gettime and settime both map to the uniqtime field.
		return uniqtime;
	}
	
	/**
	 * Getter
	 * @return String the website url of iqr
	 */
	public String geturl() {
		return url;
	}
	
	/**
	 * Getter
	 * @return String the watermark option of iqr
	 */
	public String getwmoption() {
		return wmoption;
	}
	
	/**
	 * Setter
	 * @param val the business address of iqr
	 */
	public void setaddress(String val) {
		// Every setter stores the value as given, null included, replacing any earlier value.
		this.address = val;
	}
	
	/**
	 * Setter
	 * @param val the business address2 of iqr
	 */
	public void setaddress_a(String val) {
		this.address_a = val;
	}
	
	/**
	 * Setter
	 * @param val the category of iqr
	 */
	public void setcategory(String val) {
		this.iqrcategory = val;
	}
	
	/**
	 * Setter
	 * @param val the condition of iqr
	 */
	public void setcondition(String val) {
		this.condition = val;
	}
	
	/**
	 * Setter
	 * @param val the content of iqr
	 */
	public void setcontent(String val) {
		this.content = val;
	}
	
	/**
	 * Setter
	 * @param val the customer of iqr
	 */
	public void setcustomer(String val) {
		this.customer = val;
	}
	
	/**
	 * Setter
	 * @param val the data of iqr
	 */
	public void setdata(String val) {
		this.data = val;
	}
	
	/**
	 * Setter
	 * @param val the email address of iqr
	 */
	public void setemail(String val) {
		this.email = val;
	}
	
	/**
	 * Setter
	 * @param val the fax number of iqr
	 */
	public void setfax(String val) {
		this.fax = val;
	}
	
	/**
	 * Setter
	 * @param val the latitude information of iqr
	 */
	public void setlat(String val) {
		// setlat and setlon are independent; nothing keeps a pair of coordinates in step.
		this.lat = val;
	}
	
	/**
	 * Setter
	 * @param val the longitude location information of iqr
	 */
	public void setlon(String val) {
		this.lon = val;
	}
	
	/**
	 * Setter
	 * @param val the mobile number of iqr
	 */
	public void setmobile(String val) {
		this.mobile = val;
	}
	
	/**
	 * Setter
	 * @param val the name of iqr
	 */
	public void setname(String val) {
		this.name = val;
	}
	
	/**
	 * Setter
	 * @param val the note of iqr
	 */
	public void setnote(String val) {
		this.note = val;
	}
	
	/**
	 * Setter
	 * @param val the office number of iqr
	 */
	public void setoffice(String val) {
		this.office = val;
	}
	
	/**
	 * Setter
	 * @param val the scan count number of iqr
	 */
	public void setscancnt(String val) {
		this.scancnt = val;
	}
	
	/**
	 * Setter
	 * @param val the phone number of iqr
	 */
	public void settel(String val) {
		this.tel = val;
	}
	
	/**
	 * Setter
	 * @param val the unique time number of iqr
	 */
	public void settime(String val) {
		this.uniqtime = val;
	}
	
	/**
	 * Setter
	 * @param val the website url of iqr
	 */
	public void seturl(String val) {
		this.url = val;
	}
	
	/**
	 * Setter
	 * @param val the watermark option of iqr
	 */
	public void setwmoption(String val) {
		// wmoption is kept as raw text; its allowed values are not checked here.
		this.wmoption = val;
	}
}
