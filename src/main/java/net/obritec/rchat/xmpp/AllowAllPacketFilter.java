package net.obritec.rchat.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

//TODO check if we can create a singleton.
public class AllowAllPacketFilter implements PacketFilter {

  @Override
  public boolean accept(Packet packet) {
    // Every packet is accepted, so attached listeners see all traffic in that direction.
    return true;
  }

}
