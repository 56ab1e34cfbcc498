package com.prinoza.firetv.settings
