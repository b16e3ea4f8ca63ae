/*
 * Collects a driver's sign-up data as strings plus one flag, and serialises it into a URL-encoded
 * query string with toQueryString. isComplete decides whether the required fields are present.
 * Every string starts empty, so both methods work on a new instance. Setting any string to null
 * makes both methods throw at length().
 */
package com.gardezo.taxiplex.drivers.containers;

import android.net.Uri;

public class RegistrationForm {
    private String registrationId = "";
    private String name = "";
    private String surname = "";
    private String personalId = "";
    private String homeAddress = "";
    private String documentNo = "";
    private String document1No = "";
    private String phone = "";
    private String email = "";
    private String carRegId = "";
    private String carDate = "";
    private String carColorId = "";
    private String carMark = "";
    private String carModel = "";
    private String passengers = "";
    private boolean cc = false;
    private String notes = "";
    private String districtName = "";
    private String companyId = "";
    private String referal = "";

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    public String getDocument1No() {
        return document1No;
    }

    public void setDocument1No(String document1No) {
        this.document1No = document1No;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCarRegId() {
        return carRegId;
    }

    public void setCarRegId(String carRegId) {
        this.carRegId = carRegId;
    }

    public String getCarDate() {
        return carDate;
    }

    public void setCarDate(String carDate) {
        this.carDate = carDate;
    }

    public String getCarColorId() {
        return carColorId;
    }

    public void setCarColorId(String carColorId) {
        this.carColorId = carColorId;
    }

    public String getCarMark() {
        return carMark;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getPassengers() {
        return passengers;
    }

    public void setPassengers(String passengers) {
        this.passengers = passengers;
    }

    public boolean isCc() {
        return cc;
    }

    public void setCc(boolean cc) {
        this.cc = cc;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getReferal() {
        return referal;
    }

    public void setReferal(String referal) {
        this.referal = referal;
    }

    /**
     * Builds the parameter string in a fixed order, adding each optional field only when it is
     * non-empty. For example, a form with only RegistrationID "7" and name "Ana Li" gives
     * "RegistrationID=7&Name=Ana%20Li&CC=false".
     */
    public String toQueryString() {
        // RegistrationID is always written, even when it is empty, so the result always starts
        // with this key and later keys can begin with "&".
        String parameters = "RegistrationID=" + Uri.encode(getRegistrationId());
        if (getName().length() != 0) {
            parameters += "&Name=" + Uri.encode(getName());
        }
        if (getSurname().length() != 0) {
            parameters += "&Surname=" + Uri.encode(getSurname());
        }
        if (getPersonalId().length() != 0) {
            parameters += "&PersonalID=" + Uri.encode(getPersonalId());
        }
        if (getHomeAddress().length() != 0) {
            parameters += "&HomeAddress=" + Uri.encode(getHomeAddress());
        }
        if (getDocumentNo().length() != 0) {
            parameters += "&DocumentNo=" + Uri.encode(getDocumentNo());
        }
        if (getDocument1No().length() != 0) {
            parameters += "&Document1No=" + Uri.encode(getDocument1No());
        }
        if (getPhone().length() != 0) {
            parameters += "&Phone=" + Uri.encode(getPhone());
        }
        if (getEmail().length() != 0) {
            parameters += "&Email=" + Uri.encode(getEmail());
        }
        if (getCarRegId().length() != 0) {
            parameters += "&CarRegID=" + Uri.encode(getCarRegId());
        }
        if (getCarDate().length() != 0) {
            parameters += "&CarDate=" + Uri.encode(getCarDate().toString());
        }
        if (getCarColorId().length() != 0) {
            parameters += "&CarColorID=" + Uri.encode(String.valueOf(getCarColorId()));
        }
        if (getCarMark().length() != 0) {
            parameters += "&CarMark=" + Uri.encode(getCarMark());
        }
        if (getCarModel().length() != 0) {
            parameters += "&CarModel=" + Uri.encode(getCarModel());
        }
        if (getPassengers().length() != 0) {
            parameters += "&Passengers=" + Uri.encode(String.valueOf(getPassengers()));
        }

        // CC is always sent, as the literal true or false, and is not encoded.
        parameters += "&CC=" + isCc();

        if (getNotes().length() != 0) {
            parameters += "&Notes=" + Uri.encode(getNotes());
        }
        if (getDistrictName().length() != 0) {
            parameters += "&DistrictName=" + Uri.encode(getDistrictName());
        }
        if (getCompanyId().length() != 0) {
            parameters += "&CompanyID=" + Uri.encode(getCompanyId());
        }
        if (getReferal().length() != 0) {
            // The getter is spelled "Referal", but the query key written here is "Referral".
            parameters += "&Referral=" + Uri.encode(getReferal());
        }

        return parameters;
    }

    /**
     * Requires every listed field to be non-empty, and carColorId to consist only of digits: "12"
     * passes, while "" or "red" fails. The registration ID, email, company ID, referral and the CC
     * flag are not checked.
     */
    public boolean isComplete() {
        return (
                name.length() != 0
                        && surname.length() != 0
                        && personalId.length() != 0
                        && homeAddress.length() != 0
                        && phone.length() != 0
                        && carRegId.length() != 0
                        && carModel.length() != 0
                        && carMark.length() != 0
                        && documentNo.length() != 0
                        && document1No.length() != 0
                        && passengers.length() != 0
                        && carColorId.matches("^\\d+$")
                        && carDate.length() != 0
                        && notes.length() != 0
                        && districtName.length() != 0
        );
    }
}
