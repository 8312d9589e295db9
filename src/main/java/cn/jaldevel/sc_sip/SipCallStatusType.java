/*
 * Direction or outcome of a call; toString gives the constant name.
 */
package cn.jaldevel.sc_sip;

public enum SipCallStatusType {

	Outgoing,

	Incoming,

	Missed,

	Failed;
}
