/*
 * Shared holder for the saved card list and whether a list load has succeeded, written by
 * BankCardRequest.send.
 */
package cn.uc.paysdk.core.paytype.bankcard.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The user's saved bank cards, loaded by BankCardRequest during authorization.
 */
public class BankCardCache {
    public static volatile boolean loaded;
    public static volatile List<JSONObject> cards = new ArrayList<JSONObject>();
}
