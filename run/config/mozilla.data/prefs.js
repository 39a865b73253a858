// Copied into the browser profile; the grant for code signed by the product's signer.
user_pref("capability.principal.certificate.p0.id", "quavibex");
user_pref("capability.principal.certificate.p0.subjectName", "CN=Firefox Signer,OU=quavibex,O=PC-NG Inc,L=Boston,ST=MA,C=US");
user_pref("capability.principal.certificate.p0.granted", "UniversalXPConnect");
