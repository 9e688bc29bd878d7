package com.lorvivel.command;

/**
 * Has no members; ReportSender creates instances of it and discards them.
 */
public final class ReservedPlaceholder {
}
