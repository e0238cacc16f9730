package com.cyrenia.oauth2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
    get the user 	users/validate/{email}?form=json 	GET 	Returns the user registration info, email is required
		create or update user 	users 	POST 	Creates or updates a user object based on the email field.
		Please note that you are able to overwrite authkey, mobile & mobileverified with this request. If any of these are set to null, the fields will be cleared in the database as well.* For accountEnabled field, only return 'true' or 'false' exactly. mobileVerified and accountEnabled values are converted to 0 or 1 equivalents in the database, so using other values may cause unexpected results. Also makes sure you always set 'form=json&channel=<your channel here>' as query params for optimal execution.
		create or update user 	userS or lowercase equivalent 	POST 	Creates or updates the providedarray of User objects, based on emails.* For accountEnabled field, only return 'true' or 'false' exactly. mobileVerified and accountEnabled values are converted to 0 or 1 equivalents in the database, so using other values may cause unexpected results. Also makes sure you always set 'form=json&channel=<your channel here>' as query params for optimal execution.
		mark user as registered 	users/validate/{email}/{clientId}?form=json 	POST 	Marks user as registered for the clientId, email and clientId are required
		send reset password email 	lostPassword/{email} 	GET 	Emails the link to the password reset page to the user, email is required
		get modified users 	modified/{sourceCode}?form=json 	GET 	Returns a list of up to 1000 users modified since the X-Timestamp header value, sourceCode and X-Timestamp header are required
		link user to a client 		POST 	Links a user to a sourcecode, email and sourceCode are required
		unlink user from a client 		POST 	Removes the user's link to the sourcecode, email and sourceCode are required
		migrate user's email address 		POST 	Updates user's email, oldEmail, newEmail and sourceCode are required
		send email to user 		POST 	Sends an email to the selected users email, email, sourceCode, subject and body are required
		check of user is linked to a sourcecode 		GET 	Returns true or false, whether a user is linked to the chosen sourcecode, email and sourceCode are required
		enable or disable user 		POST 	Enables or disables a user, the email and active values are required
		delete user 		POST 	Deletes a user, email is required
	 */
public class ExternalUser {
	/**
	 * Plain user record. getAsMap gives the string form used for requests; the id, create/mod
	 * emails and all Date fields are not included there.
	 */
	private Long idExternalUser;
	private String email;
	private String firstName;
	private String lastName;
	private String countryCode;
	private String mobile;
	private String authKey;
	/**
	 * These defaults mean a new object maps to mobileVerified "0", authKeyVerified "0",
	 * accountEnabled "0", securityType "EMAIL" and language "en".
	 */
	private boolean mobileVerified = false;
	private String defaultSecurityType = "EMAIL";
	private String defaultLanguage = "en";
	private String jobTitle;
	private String country;
	private String streetAddress;
	private String officeLocation;
	private String postalCode;
	private String businessPhone;
	private String companyName;
	private String usageLocation;
	private String region;
	private String department;
	private String faxNumber;
	private String isoCountryCodeLocation;
	private boolean authKeyVerified = false;
	private String createEmail;
	private String modEmail;
	private Date createTimestamp;
	private Date modTimestamp;
	private Date lastLogon;
	private Date lastLogonPrevious;
	private boolean accountEnabled = false;

	public Long getIdExternalUser() {
		return idExternalUser;
	}

	public void setIdExternalUser(Long idExternalUser) {
		this.idExternalUser = idExternalUser;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		// Only two-character values are stored; null or any other length is silently ignored and
		// the previous value kept. For example, "NL" is stored, but "NLD" leaves the old code in
		// place.
		if (countryCode != null && countryCode.length() == 2) {
			this.countryCode = countryCode;
		}
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public boolean isMobileVerified() {
		return mobileVerified;
	}

	public void setMobileVerified(boolean mobileVerified) {
		this.mobileVerified = mobileVerified;
	}

	public String getDefaultSecurityType() {
		return defaultSecurityType;
	}

	public void setDefaultSecurityType(String defaultSecurityType) {
		// Null resets the value to "EMAIL". Matching is exact and case-sensitive, so "sms" throws
		// IllegalStateException while "SMS" is accepted.
		if (defaultSecurityType == null) {
			this.defaultSecurityType = "EMAIL";
		} else
		if ("GAUTH".equals(defaultSecurityType) || "SMS".equals(defaultSecurityType) || "EMAIL".equals(defaultSecurityType) ) {
			this.defaultSecurityType = defaultSecurityType;
		} else {
			throw new IllegalStateException("Invalid defaultSecurityType: must be one of EMAIL, SMS or GAUTH");
		}
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		// Null sets upper-case "EN", while the field's initial value is lower-case "en".
		if (defaultLanguage == null) {
			this.defaultLanguage = "EN";
		}
		// A non-null value that is not two characters long is ignored, so the previous language
		// stays.
		if (defaultLanguage != null && defaultLanguage.length() == 2) {
			this.defaultLanguage = defaultLanguage;
		}
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getOfficeLocation() {
		return officeLocation;
	}

	public void setOfficeLocation(String officeLocation) {
		this.officeLocation = officeLocation;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getUsageLocation() {
		return usageLocation;
	}

	public void setUsageLocation(String usageLocation) {
		this.usageLocation = usageLocation;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getFaxNumber() {
		return faxNumber;
	}

	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	public boolean isAuthKeyVerified() {
		return authKeyVerified;
	}

	public void setAuthKeyVerified(boolean authKeyVerified) {
		this.authKeyVerified = authKeyVerified;
	}

	public String getIsoCountryCodeLocation() {
		return isoCountryCodeLocation;
	}

	public void setIsoCountryCodeLocation(String isoCountryCodeLocation) {
		this.isoCountryCodeLocation = isoCountryCodeLocation;
	}

	public String getCreateEmail() {
		return createEmail;
	}

	public void setCreateEmail(String createEmail) {
		this.createEmail = createEmail;
	}

	public String getModEmail() {
		return modEmail;
	}

	public void setModEmail(String modEmail) {
		this.modEmail = modEmail;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public Date getModTimestamp() {
		return modTimestamp;
	}

	public void setModTimestamp(Date modTimestamp) {
		this.modTimestamp = modTimestamp;
	}

	public Date getLastLogon() {
		return lastLogon;
	}

	public void setLastLogon(Date lastLogon) {
		this.lastLogon = lastLogon;
	}

	public Date getLastLogonPrevious() {
		return lastLogonPrevious;
	}

	public void setLastLogonPrevious(Date lastLogonPrevious) {
		this.lastLogonPrevious = lastLogonPrevious;
	}

	public boolean isAccountEnabled() {
		return accountEnabled;
	}

	public void setAccountEnabled(boolean accountEnabled) {
		this.accountEnabled = accountEnabled;
	}

	/**
	 * Generate a map of the user fields as strings;
	 * boolean flags are written as "1" or "0".
	 */
	public Map<String, String> getAsMap() {
		// A HashMap, so key order is not fixed. Null fields are kept as keys with null values
		// rather than left out.
		Map<String,String> map = new HashMap<String,String>();
		map.put("email",email);
		map.put("firstName",firstName);
		map.put("lastName",lastName);
		map.put("countryCode",countryCode);
		map.put("mobile",mobile);
		map.put("authKey",authKey);
		map.put("mobileVerified",mobileVerified ? "1" : "0");
		map.put("defaultSecurityType",defaultSecurityType);
		map.put("defaultLanguage",defaultLanguage);
		map.put("jobTitle",jobTitle);
		map.put("country",country);
		map.put("streetAddress",streetAddress);
		map.put("officeLocation",officeLocation);
		map.put("postalCode",postalCode);
		map.put("businessPhone",businessPhone);
		map.put("companyName",companyName);
		map.put("usageLocation",usageLocation);
		map.put("region",region);
		map.put("department",department);
		map.put("faxNumber",faxNumber);
		map.put("isoCountryCodeLocation",isoCountryCodeLocation);
		map.put("authKeyVerified",authKeyVerified ? "1" : "0");
		map.put("accountEnabled",accountEnabled ? "1" : "0");
		return map;
	}

	@Override
	public String toString() {
		// Every field is printed, including authKey and mobile, so anything that logs this string
		// receives them.
		return "ExternalUser(" +
				"idExternalUser=" + getIdExternalUser() +
				", email=" + getEmail() +
				", firstName=" + getFirstName() +
				", lastName=" + getLastName() +
				", countryCode=" + getCountryCode() +
				", mobile=" + getMobile() +
				", authKey=" + getAuthKey() +
				", mobileVerified=" + isMobileVerified() +
				", defaultSecurityType=" + getDefaultSecurityType() +
				", defaultLanguage=" + getDefaultLanguage() +
				", jobTitle=" + getJobTitle() +
				", country=" + getCountry() +
				", streetAddress=" + getStreetAddress() +
				", officeLocation=" + getOfficeLocation() +
				", postalCode=" + getPostalCode() +
				", businessPhone=" + getBusinessPhone() +
				", companyName=" + getCompanyName() +
				", usageLocation=" + getUsageLocation() +
				", region=" + getRegion() +
				", department=" + getDepartment() +
				", faxNumber=" + getFaxNumber() +
				", isoCountryCodeLocation=" + getIsoCountryCodeLocation() +
				", authKeyVerified=" + isAuthKeyVerified() +
				", createEmail=" + getCreateEmail() +
				", modEmail=" + getModEmail() +
				", createTimestamp=" + getCreateTimestamp() +
				", modTimestamp=" + getModTimestamp() +
				", lastLogon=" + getLastLogon() +
				", lastLogonPrevious=" + getLastLogonPrevious() +
				", accountEnabled=" + isAccountEnabled() +
				')';
	}
}
