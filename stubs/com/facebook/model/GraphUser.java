// Stand-in for the Facebook Android SDK 3 (com.facebook.model): the Graph API's /me answer (id,
// first_name, last_name, email, birthday... in the inner JSON object).
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
