/*
 * Checks that ConfigReader builds the ping URL from the shipped settings, with port 8183.
 */
package com.tordetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigReaderTest
{
    @Test
    void pingUrlComesFromTheShippedSettings()
    {
        assertEquals("https://localhost:8183/webservice/isSawsup", ConfigReader.getPingUrl());
    }
}
