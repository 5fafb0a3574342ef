sample stream
