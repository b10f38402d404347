/*
 * Results of GCMHelper.getStatus, listed in the order its checks are made.
 */
package net.obritec.rchat.gcm;

public enum GCMStatus {

	GCM_NOT_AVAILABLE, NEED_REGISTRATION, NEED_UPDATE, REGISTERED;

}
