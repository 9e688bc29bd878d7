package com.lorvivel.command;

import android.content.Context;

public class ResponseListener {

}
