#!/usr/bin/env python3
"""Stand-in for the chain's sign-in service, which is not part of this build.

Prints an HS256 JWT as the inventory service's JwtAuthenticationFilter reads it:
sub (user id), username, fullName, role, iat, exp (12 h).
The secret is $JWT_SECRET or the dev default from application.yml.

Usage: python3 stubs/sign-in/token.py ADMIN [userId] [username] [fullName]
"""
import base64
import hashlib
import hmac
import json
import os
import sys
import time
import uuid

DEFAULT_SECRET = "dev-only-inventory-secret-change-me-0123456789"
LIFETIME_SECONDS = 12 * 3600


def b64url(data: bytes) -> str:
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def segment(obj) -> str:
    return b64url(json.dumps(obj, separators=(",", ":"), ensure_ascii=False).encode("utf-8"))


def main(argv):
    if not argv or argv[0] in ("-h", "--help"):
        print(__doc__.strip().splitlines()[-1], file=sys.stderr)
        return 2
    role = argv[0].upper()
    user_id = argv[1] if len(argv) > 1 else str(uuid.uuid4())
    username = argv[2] if len(argv) > 2 else role.lower()
    full_name = argv[3] if len(argv) > 3 else "Test " + role.capitalize()
    secret = os.environ.get("JWT_SECRET") or DEFAULT_SECRET
    now = int(time.time())
    claims = {"sub": user_id, "username": username, "fullName": full_name, "role": role,
              "iat": now, "exp": now + LIFETIME_SECONDS}
    signing_input = segment({"alg": "HS256", "typ": "JWT"}) + "." + segment(claims)
    signature = hmac.new(secret.encode("utf-8"), signing_input.encode("ascii"), hashlib.sha256).digest()
    print(signing_input + "." + b64url(signature))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
