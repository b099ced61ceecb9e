{"type":1,"id":1,"startTime":0,"endTime":4102444800,"interval":3600,"maxTime":3,"showInRunning":false,"points":"","msg":"New levels are waiting for you!"}
