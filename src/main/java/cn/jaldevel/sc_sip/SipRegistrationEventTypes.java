/*
 * Declares no fields or methods, so it carries no values.
 */
package cn.jaldevel.sc_sip;

public class SipRegistrationEventTypes {
}
