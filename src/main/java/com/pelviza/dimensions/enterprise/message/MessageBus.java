package com.pelviza.dimensions.enterprise.message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
This is a publisher-subscriber hub.  Objects that want to receive messages
must register and implement the MessageSubscriber interface.  The interface 
consists of a list of message types that the receiver can handle.  For each
of those types the receiver must declare an "onMessage" method taking that type.

When a message is posted to the hub, it will look up the match for the "onMessage"
handler method and call its invoke method with the specified message.  
*/
public class MessageBus {

    private static final String ON_MESSAGE = "onMessage";
    
    List<MessageSubscriber> listeners = new ArrayList<>();

    /*
    Retrieves the handler method based on the message type.
    @param subscriber - registered object
    @param messageType - the message type being posted
    @return the handler method for the message type
    @throws NoSuchMethodException if the method is not found
    */
    private Method getHandler(MessageSubscriber subscriber, Class<? extends Message> messageType) throws NoSuchMethodException {
        // Only methods declared on the subscriber's own class are found. An onMessage inherited
        // from a superclass does not count.
        return subscriber.getClass().getDeclaredMethod(ON_MESSAGE, messageType);
    }
    
    /*
    Returns true if a message type is supported by the registered object.
    @param subscriber
    @param m - message to be posted
    @return true if the message is supported
    */
    private <M extends Message> boolean isSubscribed(MessageSubscriber subscriber, M m){
       Class<? extends Message> messageType = m.getClass();
       for(Class<? extends Message> supportedType : subscriber.getMessageTypes()){
           // This is an exact class match, so a subclass of a listed type is not delivered to this
           // subscriber.
           if(supportedType.equals(messageType)){
               return true;
           }
       }
       return false;
    }

    /*
    Determines if the registered object can handle the desired message.
    @param subscriber - registered object
    @throws IllegalArgumentException if the method is not defined
    */
    private <M extends Message> void checkListener(MessageSubscriber subscriber) {
        // Every listed type needs its handler, so one missing method rejects the whole subscriber.
        for(Class<? extends Message> messageType : subscriber.getMessageTypes()){
            try{
                getHandler(subscriber,messageType);
            }catch(NoSuchMethodException error){
                 String errorMessage = "Listener cannot be registered.  It does not implement the method: + " + ON_MESSAGE + "(" + messageType.getSimpleName() + ")";
                 throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    /*
    Registers this object so messages can be posted to it.
    @param receiver 
    */
    public synchronized void register(MessageSubscriber receiver) {
        // Throws before adding, so a subscriber without all its handlers never joins the list.
        checkListener(receiver);
        // Registering the same subscriber twice keeps one entry, so it is not called twice per
        // post.
        if(!listeners.contains(receiver)){
            listeners.add(receiver);
        }
    }

    /*
    Posts a message to this hub.
    @param message 
    */
    public synchronized <M extends Message> void post(M message) {
        Class<? extends Message> messageType = message.getClass();
        // Handlers run while this bus's lock is held. They go through a copy of the list, so a
        // handler may register or unregister subscribers on this bus.
        for(MessageSubscriber receiver : new ArrayList<>(listeners)){
            // A failing handler is printed and skipped, and delivery continues with the remaining
            // subscribers.
            try {
                if(isSubscribed(receiver, message)){
                    Method handlerMethod = getHandler(receiver, messageType);
                    // A subscriber class or handler that is not public is still called.
                    handlerMethod.setAccessible(true);
                    handlerMethod.invoke(receiver, message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
    Disconnects this object from the hub so it cannot receive any more
    messages.
    @param receiver - object to be deregistered
    */
    public synchronized void unregister(MessageSubscriber receiver) {
        listeners.remove(receiver);
    }

}
