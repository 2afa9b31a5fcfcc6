/*
 * Stand-in for the background-location library (which can't be had): a heartbeat, which carries
 * nothing that the headless task reads.
 */
package com.dorbefen.locationmanager.event;

public class HeartbeatEvent {
}
