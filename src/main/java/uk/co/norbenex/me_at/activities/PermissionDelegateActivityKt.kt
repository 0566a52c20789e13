package uk.co.norbenex.me_at.activities
