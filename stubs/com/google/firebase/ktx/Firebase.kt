// Stand-in for Firebase's ktx entry point (firebase-common-ktx is not served here): the object that
// the remote config extensions hang on.
package com.google.firebase.ktx

object Firebase
