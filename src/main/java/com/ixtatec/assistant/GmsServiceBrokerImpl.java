/*
 * Concrete broker binder whose every call is answered by Stub's onTransact.
 */
package com.ixtatec.assistant;

public class GmsServiceBrokerImpl extends IGmsServiceBroker.Stub{
}
