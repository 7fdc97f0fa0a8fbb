package com.pelviza.dimensions.enterprise.message;

/*
This is the base for all message types.
*/
public interface Message {
}
