package com.landavex.SonarMarkets.Models;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The margin rate rules that are in force, keyed by hGroup (a category id).
 */
public class MarginRateRules
{
    /**
     * ConcurrentHashMap accepts neither null keys nor null rules.
     */
    public ConcurrentHashMap<String,MarginRateRule> rulesById = new ConcurrentHashMap<String, MarginRateRule>();
}
