/*
 * Plain mutable holder for a person's name, email, phone and postal city, zip and country, with no
 * validation or conversion: each getter returns what its setter last stored.
 */
package com.gardezo.taxiplex.drivers.objects;

public class ContactDetails {
	
	/**
	 * All seven fields start null until their setters are called.
	 */
	private String zip, phone, city, firstName, lastName, country, email;

	public String getZip() {
		return zip;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setZip(String _zip) {
		zip = _zip;
	}
	
	public void setPhone(String _phone) {
		phone = _phone;
	}
	
	public void setCity(String _city) {
		city = _city;
	}
	
	public void setFirstName(String _firstName) {
		firstName = _firstName;
	}
	
	public void setLastName(String _lastName) {
		lastName = _lastName;
	}
	
	public void setCountry(String _country) {
		country = _country;
	}
	
	public void setEmail(String _email) {
		email = _email;
	}

}
