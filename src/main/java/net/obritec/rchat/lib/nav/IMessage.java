/*
 * A message identified by a mutable string id, which receivers compare against known ids.
 */
package net.obritec.rchat.lib.nav;

public interface IMessage {

    String getId();

    void setId(String id);
}
