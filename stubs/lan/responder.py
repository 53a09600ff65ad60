#!/usr/bin/env python3
"""Stand-in for the LAN device that answers the module's SendMessage: joins a multicast group
and answers each message to the group with "reply:" and what it received.
Usage: responder.py GROUP PORT (run it inside its own network namespace, see the java wrapper beside it)."""
import socket, struct, sys

group, port = sys.argv[1], int(sys.argv[2])
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
sock.bind(("", port))
sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, struct.pack("4s4s", socket.inet_aton(group), socket.inet_aton("0.0.0.0")))
sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_LOOP, 0)
while True:
    data, sender = sock.recvfrom(2048)
    if not data.startswith(b"reply:"):
        sock.sendto(b"reply:" + data, (group, port))
