package com.landavex.SonarMarkets.Models;

public interface ConversionListingsEvent
    {
        /**
         * The error is passed on as received from the server object; it is null when there was no
         * error.
         */
        void getConversionListingsResponse( String err );       // null if all is good, the error otherwise
    }
