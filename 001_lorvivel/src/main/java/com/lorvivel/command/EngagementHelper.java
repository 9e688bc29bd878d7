/*
 * Empty final class in the engagement command package, with no members.
 */
package com.lorvivel.command;

public final class EngagementHelper {}
