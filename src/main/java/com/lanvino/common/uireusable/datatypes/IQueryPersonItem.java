package com.lanvino.common.uireusable.datatypes;

/**
 * A person found by a search, with the piece of data that matched the query (a number, address
 * or e-mail) and the label of its type ("Phone", "Email" ...).
 */
public interface IQueryPersonItem {

    String getQueryData();

    String getQueryDataType();
}
