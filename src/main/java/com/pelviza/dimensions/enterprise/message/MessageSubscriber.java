package com.pelviza.dimensions.enterprise.message;

import java.util.List;

/*
This is the interface that must be implemented in order to register
as a message receiver.
*/
public interface MessageSubscriber {
    /*
    Retrieves the list of message types that this object wants to receive.
    @return the list of message types that can be published to this object
    */
    List<Class<? extends Message>> getMessageTypes();
}
