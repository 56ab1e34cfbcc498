/*
 * Holds one MVPD config entry: its id and two image values.
 */
package com.prinoza.firetv.sso;

class MVPDConfigItem {

    public MVPDConfigItem() {

    }

    public String mvpd;
    public String pickerImage_2x;
    public String loggedInImage_2x;
}
