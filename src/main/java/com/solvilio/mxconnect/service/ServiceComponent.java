/*
 * Declares an empty abstract base class, which HistoryStore extends.
 */
package com.solvilio.mxconnect.service;

public abstract class ServiceComponent {}
