/*
 * Base for the response classes here: three public String fields, Serializable for every subclass.
 */
package com.nortania.nobali.response;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    /**
     * code msg message
     */
    public String code;
    public String msg;
    public String message;
}
