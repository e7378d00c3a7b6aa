package com.cyrizo.commons.library.api.idps
